/*
 * Robolectric tests for the saved-images flow. The home screen's saved button opens a grid of the
 * files in a folder on external storage; an item opens a full-size view, which shares or deletes
 * that file. setUp grants storage and creates the folder, and save fills it with solid-colour
 * JPEGs. GalleryAdapter.imageList is a static list, so the missing-file test clears it and fills
 * it by hand before opening the full view.
 */
package com.elnonix.background;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The saved-images grid and the full view with delete and share; back from the grid returns
 * home.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedImagesTest {

    /**
     * The saved-images folder under external storage; save and the empty-folder test both work on
     * it.
     */
    private File dir;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        dir = new File(Environment.getExternalStorageDirectory(), "Photo Backgroud Eraser");
        // mkdirs returns false when the folder already exists, but either way it is there before a
        // test writes or lists files.
        dir.mkdirs();
    }

    /**
     * Writes a 400x300 single-colour bitmap as JPEG at quality 90. The known size drives the
     * thumbnail check and the known colour drives the full-view check.
     */
    private File save(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Sends one event at (10, 10) with down time and event time both now. Share is only ever sent
     * ACTION_UP and Delete only ACTION_DOWN, the single event each is expected to act on.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void savedImagesAreListedOpenedDeletedAndShared() throws Exception {
        File first = save("a.jpeg", Color.RED);
        save("b.jpeg", Color.BLUE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The saved button must start the grid and finish home, so the grid is built from the
        // captured intent.
        home.findViewById(R.id.mainSavedImgButton).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(DisplayImageActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue(home.isFinishing());

        DisplayImageActivity grid = Robolectric.buildActivity(DisplayImageActivity.class, gallery).setup().get();
        GridView gridView = (GridView) grid.findViewById(R.id.gridview);
        assertEquals(2, gridView.getAdapter().getCount());
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.nodata).getVisibility());
        // Idling the main looper runs the pending layout; afterwards the grid has a height and one
        // child per saved file.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gridView.getHeight() > 0);
        assertEquals(2, gridView.getChildCount());

        // Thumbnails are subsampled by halves while the shorter side stays at least twice the cell.
        ImageView cell = (ImageView) gridView.getAdapter().getView(0, null, gridView);
        // The expected 200 is 400 / 2. One halving was allowed; a second, giving width 100 and
        // shorter side 75, was not.
        assertEquals(200, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());

        // File listing order is not fixed, so the red file's position is looked up instead of
        // assumed to be 0.
        int position = GalleryAdapter.imageList.indexOf(first.getAbsolutePath());
        gridView.performItemClick(null, position, position);
        Intent full = shadowOf(grid).getNextStartedActivity();
        // The full view gets the list index under the extra pos.
        assertEquals(position, full.getIntExtra("pos", -1));

        GalleryImageView view = Robolectric.buildActivity(GalleryImageView.class, full).setup().get();
        assertNotNull(view.bm);
        int pixel = view.bm.getPixel(5, 5);
        // The thresholds allow for JPEG colour loss while still telling the red file from the blue
        // one.
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        // The banner ad view must have been added to the adViewBanner container.
        assertEquals(view.findViewById(R.id.adViewBanner), view.mAdView.getParent());

        touch(view.findViewById(R.id.Share), MotionEvent.ACTION_UP);
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT, and that intent must
        // carry the image as EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        touch(view.findViewById(R.id.Delete), MotionEvent.ACTION_DOWN);
        // Delete must remove the file from disk and then return to the grid.
        assertFalse(first.exists());
        assertEquals(DisplayImageActivity.class.getName(),
                shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOfAnImageThatCannotBeDecodedSendsNothing() {
        // Clearing the static list drops entries left by the previous test. The only entry names a
        // file that was never written, so decoding fails and Share must start nothing.
        GalleryAdapter.imageList.clear();
        GalleryAdapter.imageList.add(new File(dir, "missing.jpeg").getPath());
        GalleryImageView view = Robolectric.buildActivity(GalleryImageView.class).setup().get();
        touch(view.findViewById(R.id.Share), MotionEvent.ACTION_UP);
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void emptyFolderShowsNoDataAndBackGoesHome() {
        // listFiles returns null for a path that is not a directory; setUp's mkdirs makes dir one
        // before this loop runs.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        DisplayImageActivity grid = Robolectric.buildActivity(DisplayImageActivity.class).setup().get();
        assertEquals(View.VISIBLE, grid.findViewById(R.id.nodata).getVisibility());
        assertEquals(0, ((GridView) grid.findViewById(R.id.gridview)).getAdapter().getCount());

        grid.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(grid).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK starts home in a fresh task with nothing left behind
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }
}
