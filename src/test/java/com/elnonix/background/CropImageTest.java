/*
 * Robolectric tests for the crop step, run on a generated 200x100 picture whose left half is red
 * and right half blue. The helpers do the work: home starts MainActivity with storage permissions,
 * cropIntentFromHome follows the load button and gallery result to the intent that starts
 * CropImage, crop builds CropImage after clearing its static result, drag converts bitmap points
 * to view touches, and save clicks Save and runs the queued main-thread work. The full flow is
 * checked through MainActivity to EraserActivity, and also the cancel branch. CropImage is also
 * started directly to test the free rectangle and the 1:1 ratio.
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

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A picked photo goes through CropImage to the eraser; the crop rectangle is moved
 * and resized by touch and Save crops to it. Then the cancel branch and the ratio / bounds rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    /** A 200x100 PNG: left half red, right half blue. */
    private static File picture() throws Exception {
        // The whole bitmap is filled blue first; the clip then limits the red fill to x 0..99, so
        // columns 100..199 stay blue.
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        c.clipRect(0, 0, 100, 100);
        c.drawColor(Color.RED);
        // Every call writes the same cache file. A saved crop overwrites this file, so each test
        // makes its own fresh picture.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** Home, load button, gallery result with the picture: returns the intent that starts CropImage. */
    private static Intent cropIntentFromHome(MainActivity main) throws Exception {
        main.findViewById(R.id.mainLoadButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the gallery result to MainActivity, and the test expects its next started
        // activity to be CropImage.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    private static MainActivity home() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before setup, so the activity is created with them already
        // held.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static CropImage crop(Intent intent) {
        // croppedImage is static and outlives a test, so it is cleared here; otherwise a value
        // from an earlier test could pass the null checks.
        CropImage.croppedImage = null;
        return Robolectric.buildActivity(CropImage.class, intent).setup().get();
    }

    private static Intent cropIntent(File f, int ax, int ay) {
        return new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("image-path", f.getPath()).putExtra("scale", true)
                .putExtra("aspectX", ax).putExtra("aspectY", ay);
    }

    /** Drags on the crop view from bitmap point (bx0, by0) to (bx1, by1), mapped by the fit. */
    private static void drag(CropImage a, float bx0, float by0, float bx1, float by1) {
        View v = a.findViewById(R.id.cropView);
        // The bitmap is fitted into the view with one scale s and centred. For example, a 400x400
        // view gives s = min(2, 4) = 2, ox = 0 and oy = (400 - 200) / 2 = 100, so bitmap point
        // (100, 50) becomes touch (200, 200).
        float s = Math.min(v.getWidth() / 200f, v.getHeight() / 100f);
        float ox = (v.getWidth() - 200 * s) / 2, oy = (v.getHeight() - 100 * s) / 2;
        // Four events: down at the start, a move to the midpoint, a move to the end, and up at the
        // end. The move to the end comes before up, so the last position is applied before the
        // gesture ends.
        float[] xs = {bx0, (bx0 + bx1) / 2, bx1, bx1}, ys = {by0, (by0 + by1) / 2, by1, by1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // Each event is one millisecond later than the one before, and all four share downTime
            // t.
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i], ox + xs[i] * s, oy + ys[i] * s, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static void save(CropImage a) {
        a.findViewById(R.id.cropSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNear(int expected, int actual) {
        // Each channel may differ by up to 11, which allows for small shifts from scaling and PNG
        // round trips. The message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    private static void assertAll(int color, Bitmap b) {
        // Checks a 3x3 grid of the corners, edge midpoints and centre instead of every pixel.
        for (int x : new int[] {0, b.getWidth() / 2, b.getWidth() - 1})
            for (int y : new int[] {0, b.getHeight() / 2, b.getHeight() - 1})
                assertNear(color, b.getPixel(x, y));
    }

    @Test
    public void loadPhotoGoesThroughCropToEraser() throws Exception {
        MainActivity main = home();
        Intent cropStart = cropIntentFromHome(main);
        CropImage crop = crop(cropStart);
        save(crop);

        ShadowActivity shadow = shadowOf(crop);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(cropStart.getStringExtra("image-path"), shadow.getResultIntent().getStringExtra("image-path"));
        shadowOf(main).receiveResult(cropStart, Activity.RESULT_OK, shadow.getResultIntent());
        Intent eraser = shadowOf(main).getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), eraser.getComponent().getClassName());
        // With no drag, Save uses the starting rectangle (20,10)-(180,90), which is 160 by 80.
        assertEquals(160, UtilImg.bitPick.getWidth());
        assertEquals(80, UtilImg.bitPick.getHeight());
    }

    @Test
    public void dragOntoLeftHalfAndSaveCropsOnlyThatHalf() throws Exception {
        File f = picture();
        CropImage crop = crop(cropIntent(f, 0, 0));
        // Start rectangle (20,10)-(180,90): pull the right edge to the middle, then move it up-left.
        drag(crop, 180, 50, 100, 50);
        // After the first drag the rectangle is (20,10)-(100,90), 80 by 80, centred at (60,50).
        // Moving it by (-10,-5) gives (10,5)-(90,85), which lies wholly in the red half.
        drag(crop, 60, 50, 50, 45);
        save(crop);

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap out = CropImage.croppedImage;
        // The output keeps the rectangle's pixel size of 80 by 80 and is not rescaled.
        assertEquals(80, out.getWidth());
        assertEquals(80, out.getHeight());
        assertAll(Color.RED, out);
        // The picture file itself is overwritten with the crop, not only the static bitmap.
        Bitmap file = BitmapFactory.decodeFile(f.getPath());
        assertEquals(80, file.getWidth());
        assertEquals(80, file.getHeight());
        assertAll(Color.RED, file);
    }

    @Test
    public void cancelKeepsHomeWithoutEraser() throws Exception {
        MainActivity main = home();
        Intent cropStart = cropIntentFromHome(main);
        CropImage crop = crop(cropStart);
        crop.findViewById(R.id.cropCancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // Cancel leaves the static result null.
        assertNull(CropImage.croppedImage);
        shadowOf(main).receiveResult(cropStart, Activity.RESULT_CANCELED, shadowOf(crop).getResultIntent());
        // A cancelled crop result makes MainActivity start nothing, so no eraser opens.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void ratioIsHeldAndRectangleStaysInsideImage() throws Exception {
        CropImage crop = crop(cropIntent(picture(), 1, 1));
        // Start square (60,10)-(140,90). Its corner dragged far outside: still square, inside.
        drag(crop, 140, 90, 400, 300);
        // Moved far up-left: stops at the image's corner, over the red half.
        drag(crop, 100, 50, -300, -300);
        save(crop);

        // The square starts at top 10, so growing it stops at the image bottom: 100 - 10 = 90 on a
        // side. Pushed to the corner it spans (0,0)-(90,90), all left of x = 100 and therefore
        // red.
        Bitmap out = CropImage.croppedImage;
        assertNotNull(out);
        assertEquals(90, out.getWidth());
        assertEquals(90, out.getHeight());
        assertAll(Color.RED, out);
    }
}
