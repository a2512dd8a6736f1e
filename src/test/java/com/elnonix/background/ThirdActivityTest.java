/*
 * Robolectric tests for the screen that lays the erased cut-out over a background, adjusts it,
 * saves it, shares it and passes it on. setUp puts a 100x100 bitmap with a 50x50 CUT square in the
 * middle into the static EraserActivity.bmp2, then builds the activity. Each change is judged by
 * rendering relForSave with ThirdActivity.loadBitmapFromView and sampling pixels. Written files
 * land in /sdcard/Bg_Changer: setUp records the names already there, and cleanUp deletes only new
 * ones. GalleryProvider answers gallery queries for the media authority with galleryPath.
 */
package com.elnonix.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The background screen as EraserActivity's Done opens it (EraserActivity.bmp2 set).
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdActivityTest {

    /**
     * The square's colour. Checks allow a small tolerance because drawing and JPEG encoding can
     * shift channels slightly.
     */
    private static final int CUT = Color.rgb(200, 100, 50);
    private static final File DIR = new File("/sdcard/Bg_Changer");
    /**
     * Static because Robolectric creates GalleryProvider itself; its query reads this path after
     * the test writes the file.
     */
    private static String galleryPath;
    private ThirdActivity activity;
    /**
     * JUnit builds a new instance for each test, so this is read before the test writes anything.
     * cleanUp uses it to decide whether to remove /sdcard.
     */
    private boolean sdcardExisted = new File("/sdcard").exists();
    /**
     * Names already in DIR before the test; cleanUp leaves these alone.
     */
    private Set<String> before = new HashSet<String>();

    /** Stands in for the MediaStore provider: any row gives the DATA path the test wrote. */
    public static class GalleryProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order, and always returns one row with
         * galleryPath in the DATA column.
         */
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {galleryPath});
            return c;
        }
        /**
         * Every type is reported as PNG; insert, delete and update change nothing.
         */
        public String getType(Uri u) { return "image/png"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // A 100x100 cut-out: a coloured square in the middle, transparent around it.
        Bitmap cut = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        cut.eraseColor(Color.TRANSPARENT);
        for (int y = 25; y < 75; y++) {
            for (int x = 25; x < 75; x++) {
                cut.setPixel(x, y, CUT);
            }
        }
        EraserActivity.bmp2 = cut;
        // list() returns null when DIR does not exist, and in that case before stays empty.
        String[] old = DIR.list();
        if (old != null) {
            before.addAll(Arrays.asList(old));
        }
        // Built only after bmp2 is set, so the screen opens with this cut-out.
        activity = Robolectric.buildActivity(ThirdActivity.class).setup().get();
    }

    @After
    public void cleanUp() {
        String[] now = DIR.list();
        // A null listing means there is no folder, so there is nothing to delete.
        for (String name : now == null ? new String[0] : now) {
            if (!before.contains(name)) {
                new File(DIR, name).delete();
            }
        }
        // File.delete removes only empty directories, so these calls can succeed only after every
        // new file is gone.
        if (!sdcardExisted) {
            DIR.delete();
            new File("/sdcard").delete();
        }
    }

    /**
     * Renders relForSave, the view holding both the background and the cut-out, into a bitmap
     * whose pixels the tests read.
     */
    private Bitmap composite() {
        return ThirdActivity.loadBitmapFromView(activity.findViewById(R.id.relForSave));
    }

    /**
     * Idles after the click so any work the click posted has run before the assertions.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares red, green and blue, each within tolerance, and ignores alpha. The failure message
     * is the actual colour in hex.
     */
    private static void assertColor(int expected, int actual, int tolerance) {
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int i = 0; i < 3; i++) {
            assertTrue(Integer.toHexString(actual), Math.abs(e[i] - a[i]) <= tolerance);
        }
    }

    @Test
    public void presetAndGalleryBackgrounds() throws Exception {
        View strip = activity.findViewById(R.id.linBacks);
        click(R.id.imgChBacks);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // btnBack3 must hide the strip and apply back_4: composite pixel (2, 2) must match that
        // drawable's corner pixel.
        click(R.id.btnBack3);
        assertEquals(View.GONE, strip.getVisibility());
        int back4 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.back_4)
                .getPixel(0, 0);
        Bitmap shot = composite();
        assertColor(back4, shot.getPixel(2, 2), 2);
        // The cut-out is fitted and centred over the background.
        assertColor(CUT, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2), 2);

        // An 8x8 blue PNG serves as the picked image. galleryPath is set before the provider is
        // registered, so its query returns this file.
        File png = File.createTempFile("pick", ".png");
        Bitmap blue = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(png);
        blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        galleryPath = png.getPath();
        Robolectric.setupContentProvider(GalleryProvider.class, "media");

        click(R.id.btnBackGallery);
        // The gallery button starts, for a result, a chooser wrapping ACTION_PICK. receiveResult
        // returns a media content URI, which must bring up the blue file through GalleryProvider's
        // DATA column.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Tolerance 0: a solid PNG yields exact blue at (2, 2).
        assertColor(Color.BLUE, composite().getPixel(2, 2), 0);
        png.delete();
    }

    @Test
    public void brightnessContrastAndOpacityChangeTheCutOut() {
        SeekBar bright = activity.findViewById(R.id.seekBar_Brightness);
        SeekBar contrast = activity.findViewById(R.id.seekBar_contrast);
        // Brightness runs from 0 to 510, with 255 as no change, so progress minus 255 is the
        // offset added to each channel. Contrast also starts at 255.
        assertEquals(510, bright.getMax());
        assertEquals(255, bright.getProgress());
        assertEquals(255, contrast.getProgress());

        // Progress 155 is -100: (200, 100, 50) becomes (100, 0, -50), and the last channel clamps
        // to 0. At 305, +50 gives (250, 150, 100).
        bright.setProgress(255 - 100);
        assertColor(Color.rgb(100, 0, 0), centre(composite()), 2);
        bright.setProgress(255 + 50);
        assertColor(Color.rgb(250, 150, 100), centre(composite()), 2);
        bright.setProgress(255);

        // Lower contrast pulls every channel towards mid-grey, higher pushes them apart.
        contrast.setProgress(0);
        // Contrast 0 flattens all three channels to 128.
        assertColor(Color.rgb(128, 128, 128), centre(composite()), 2);
        contrast.setProgress(255 + 100);
        int strong = centre(composite());
        // At 355, red saturates at 255 while blue, which starts below mid-grey, is pushed under
        // 50.
        assertTrue(Color.red(strong) == 255 && Color.blue(strong) < 50);

        SeekBar opacity = activity.findViewById(R.id.seekBar1);
        // Opacity sets the alpha of the photosortr container, and progress 50 must give exactly
        // 0.5.
        assertEquals(1f, activity.findViewById(R.id.photosortr).getAlpha(), 0f);
        opacity.setProgress(50);
        assertEquals(0.5f, activity.findViewById(R.id.photosortr).getAlpha(), 0f);
    }

    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void dragMovesAndPinchScalesTheCutOut() {
        // The first child of photosortr takes the touches and draws the cut-out; its size after
        // layout sets the coordinates below.
        View sandbox = ((ViewGroup) activity.findViewById(R.id.photosortr)).getChildAt(0);
        int cx = sandbox.getWidth() / 2, cy = sandbox.getHeight() / 2;
        // Fitted, the 50 px square is half the shorter side wide.
        int half = Math.min(sandbox.getWidth(), sandbox.getHeight()) / 4;
        long t = SystemClock.uptimeMillis();
        // A drag 60 px right from the centre moves the square's left edge from cx - half to cx -
        // half + 60. So cx - half + 50 is still transparent and cx - half + 70 is inside.
        sandbox.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        sandbox.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cx + 60, cy, 0));
        sandbox.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx + 60, cy, 0));
        Bitmap shot = composite();
        assertEquals(0, Color.alpha(shot.getPixel(cx - half + 50, cy)));
        assertColor(CUT, shot.getPixel(cx - half + 70, cy), 2);

        // Two fingers spread from 40 to 80 px apart around the square's centre: twice as big.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        p[1].id = 1;
        // Event 0 puts one finger at cx + 40. Event 1 adds a second finger at cx + 80, 40 apart.
        // Event 2 moves them to cx + 20 and cx + 100, 80 apart. The spread is centred on cx + 60,
        // where the square's centre sits after the drag.
        float[][] xs = {{cx + 40, cx + 80}, {cx + 20, cx + 100}};
        // Shifting 1 into the pointer-index bits marks pointer 1 as the one that went down.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << 8),
                MotionEvent.ACTION_MOVE};
        for (int i = 0; i < 3; i++) {
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(),
                    new MotionEvent.PointerCoords()};
            c[0].x = xs[i / 2][0];
            c[1].x = xs[i / 2][1];
            c[0].y = c[1].y = cy;
            // The pointer count is 1 for the first event and 2 after it; both 1s after the state
            // arguments are the x and y precision.
            sandbox.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], i == 0 ? 1 : 2, p, c,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        shot = composite();
        // At double size the square's half-width is 2 * half around cx + 60, so 10 px inside its
        // left edge is CUT and 10 px outside is transparent.
        assertColor(CUT, shot.getPixel(cx + 60 - 2 * half + 10, cy), 2);
        assertEquals(0, Color.alpha(shot.getPixel(cx + 60 - 2 * half - 10, cy)));
    }

    @Test
    public void saveShareAndDone() {
        click(R.id.btnBack3);
        click(R.id.imgChSave);
        String[] now = DIR.list();
        assertNotNull(now);
        File saved = null;
        for (String name : now) {
            // The saved file is the new name made of eight digits, an underscore, six digits and
            // .jpg.
            if (!before.contains(name) && name.matches("\\d{8}_\\d{6}\\.jpg")) {
                saved = new File(DIR, name);
            }
        }
        assertNotNull(saved);
        Bitmap jpg = BitmapFactory.decodeFile(saved.getPath());
        int back4 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.back_4)
                .getPixel(0, 0);
        // Tolerance 8 allows for JPEG loss.
        assertColor(back4, jpg.getPixel(2, 2), 8);
        assertColor(CUT, centre(jpg), 8);

        click(R.id.imgChShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Share writes forShare.jpg into DIR and sends it as a file URI.
        assertEquals("file:///sdcard/Bg_Changer/forShare.jpg", stream.toString());
        assertTrue(new File(DIR, "forShare.jpg").length() > 0);
        // A later change of brightness is in the next share.
        SeekBar bright = activity.findViewById(R.id.seekBar_Brightness);
        bright.setProgress(255 - 100);
        // Sharing again rewrites forShare.jpg from the current view, so the darkened square is in
        // the file.
        click(R.id.imgChShare);
        assertColor(Color.rgb(100, 0, 0), centre(BitmapFactory.decodeFile(DIR + "/forShare.jpg")), 8);
        bright.setProgress(255);

        // Done must finish the screen, start ForthActivity and leave the composite in the static
        // Constant.imageBitmap.
        click(R.id.img_top_done);
        assertTrue(activity.isFinishing());
        assertEquals(ForthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertColor(CUT, centre(Constant.imageBitmap), 2);
        assertColor(back4, Constant.imageBitmap.getPixel(2, 2), 2);
        assertEquals(activity.findViewById(R.id.adViewBanner), activity.mAdView.getParent());
    }

    @Test
    public void shareThatCannotWriteSaysSoAndSendsNothing() {
        File share = new File(DIR, "forShare.jpg");
        share.delete();
        // A directory named forShare.jpg makes writing the share file fail. The share must then
        // start nothing and show no success toast; the directory is removed right after the click.
        assertTrue(share.mkdirs());
        click(R.id.imgChShare);
        share.delete();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotEquals("Save Successfully", ShadowToast.getTextOfLatestToast());
    }
}
