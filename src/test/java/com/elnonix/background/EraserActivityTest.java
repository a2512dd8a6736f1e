/*
 * Robolectric tests drive EraserActivity through its buttons, sliders and touches and read the
 * result back from the static EraserActivity.editedBitmap. Before each test a 100x100 image, red
 * for x < 50 and blue for the rest, is put in CropImage.croppedImage and the activity is built.
 * The helpers work in image pixels: fingerFor uses the fit scale, the centring margin and the
 * cursor offset slider to turn an image pixel into a finger position, stroke sends a down, moves
 * and an up through those points, and settle waits for queued AsyncTasks before running their
 * main-thread results.
 */
package com.elnonix.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The eraser screen driven through its buttons, sliders and touches on the image.
 * The cropped image is 100x100, red on the left half and blue on the right.
 */
@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {

    /**
     * The unedited source image, used as the reference for reset, repair and the direct auto-erase
     * calls.
     */
    Bitmap crop;
    ActivityController<EraserActivity> controller;
    EraserActivity a;
    EraserImageView view;

    @Before
    public void start() throws Exception {
        crop = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.RED);
        for (int x = 50; x < 100; x++) for (int y = 0; y < 100; y++) crop.setPixel(x, y, Color.BLUE);
        // Set before the activity is built, since the editor starts from this static image.
        CropImage.croppedImage = crop;
        controller = Robolectric.buildActivity(EraserActivity.class).setup();
        a = controller.get();
        view = (EraserImageView) a.findViewById(R.id.eraserImageView);
        settle();
        // The editor starts in manual mode, and the ad view sits in the banner container.
        assertTrue(a.MainMenualBtn.isSelected());
        assertSame(a.mAdView.getParent(), a.findViewById(R.id.adViewBanner));
    }

    /** Waits until the queued AsyncTasks have run, then runs their onPostExecute. */
    static void settle() throws Exception {
        // A latch task put on SERIAL_EXECUTOR runs only after the tasks queued ahead of it, and
        // idling the looper then runs their onPostExecute. Three rounds also cover a task started
        // by another task's onPostExecute. The 10 second wait makes a stuck task fail the test
        // rather than hang it.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dispatches one touch event with a finger at each (x, y) pair. */
    void fingers(int action, float... xy) {
        // One pointer for each (x, y) pair; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, buttons and flags are all zero; the precision arguments are 1.
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** View pixels per bitmap pixel when the image is fitted, unzoomed. */
    float fit() {
        // The image is square, so the smaller of the two ratios fits it whole. For example, a
        // 400x600 view gives min(4, 6) = 4.
        return Math.min(view.getWidth() / 100f, view.getHeight() / 100f);
    }

    /** The cursor's height above the finger, in view pixels, as the offset slider sets it. */
    float offset() {
        // The slider value is raised to at least 1 and scaled from dip to pixels by the density.
        // For example, progress 0 at density 1 gives 1 px.
        return Math.max(EraserActivity.CursorOffset.getProgress(), 1)
                * a.getResources().getDisplayMetrics().density;
    }

    /** The finger position that puts the cursor on the centre of image pixel (ix, iy). */
    float[] fingerFor(float ix, float iy) {
        // Centre of pixel (ix, iy) in view coordinates, plus the offset in y because the cursor
        // sits above the finger. For example, fit 4 in a 400x400 view maps pixel (20, 30) to x =
        // 20.5 * 4 = 82 and y = 30.5 * 4 + offset = 122 + offset.
        return new float[] {(view.getWidth() - 100 * fit()) / 2 + (ix + 0.5f) * fit(),
                (view.getHeight() - 100 * fit()) / 2 + (iy + 0.5f) * fit() + offset()};
    }

    /** A stroke through the given image points: down at the first, moves, up at the last. */
    void stroke(float... pts) {
        for (int i = 0; i < pts.length; i += 2) {
            float[] f = fingerFor(pts[i], pts[i + 1]);
            // The first point is the down and the later points are moves; the up below repeats the
            // last point.
            fingers(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, f[0], f[1]);
        }
        float[] f = fingerFor(pts[pts.length - 2], pts[pts.length - 1]);
        fingers(MotionEvent.ACTION_UP, f[0], f[1]);
    }

    static int alpha(int x, int y) {
        return Color.alpha(EraserActivity.editedBitmap.getPixel(x, y));
    }

    @Test
    public void manualStrokeClearsPixelsUnderTheCursorPath() {
        // A stroke along row 30. Pixel (50,40), 10 rows below the path, and pixel (10,30), 10
        // columns before its start, must stay opaque, so the default brush reaches less than 10
        // image pixels.
        stroke(20, 30, 50, 30, 80, 30);
        assertEquals(0, alpha(20, 30));
        assertEquals(0, alpha(50, 30));
        assertEquals(0, alpha(80, 30));
        assertEquals(255, alpha(50, 40));
        assertEquals(255, alpha(10, 30));
    }

    @Test
    public void autoTapClearsTheSameColouredRegionOnly() throws Exception {
        // Auto mode, with a tap on the red half.
        click(R.id.eraserAutoButton);
        stroke(25, 50);
        settle();
        // The progress dialog must be closed once the task has run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Pixels far from the tap, in the red half's corner and near its bottom edge, are cleared
        // as well, while pixels of the blue half are unchanged.
        assertEquals(0, alpha(2, 2));
        assertEquals(0, alpha(49, 97));
        assertEquals(Color.BLUE, EraserActivity.editedBitmap.getPixel(50, 50));
        assertEquals(Color.BLUE, EraserActivity.editedBitmap.getPixel(97, 2));

        // A seed on the right or bottom edge lies outside the bitmap and erases nothing.
        assertTrue(AutoErasedUtil.getAutoErasedBitmap(crop, 100, 50, 100, 100).sameAs(crop));
        assertTrue(AutoErasedUtil.getAutoErasedBitmapAdvanced(crop, 50, 100, 100, 100).sameAs(crop));
    }

    @Test
    public void repairStrokeBringsBackTheOriginalPixels() throws Exception {
        // The stroke crosses from red into blue. Repair over the same path must bring back both
        // colours from the source image.
        stroke(20, 60, 80, 60);
        settle();
        assertEquals(0, alpha(30, 60));
        click(R.id.eraserRepairButton);
        stroke(20, 60, 80, 60);
        assertEquals(Color.RED, EraserActivity.editedBitmap.getPixel(30, 60));
        assertEquals(Color.BLUE, EraserActivity.editedBitmap.getPixel(70, 60));
    }

    @Test
    public void afterPinchZoomAManualTapLandsUnderTheCursor() throws Exception {
        click(R.id.eraserZoomButton);
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // Fingers 100 px apart spread to 200 px about the view centre: zoom x2 about it.
        fingers(MotionEvent.ACTION_DOWN, cx - 50, cy);
        // The pointer index 1 is shifted into the action, so the event is read as the second
        // finger going down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - 50, cy, cx + 50, cy);
        fingers(MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy);
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - 100, cy, cx + 100, cy);
        fingers(MotionEvent.ACTION_UP, cx - 100, cy);
        // Pinching in zoom mode must not erase anything.
        assertEquals(255, alpha(50, 50));

        click(R.id.eraserManualButton);
        EraserActivity.BrushSize.setProgress(50);
        // 60 px right of the centre is 30 / fit() image pixels at zoom x2, 60 / fit() unzoomed.
        fingers(MotionEvent.ACTION_DOWN, cx + 60, cy + offset());
        fingers(MotionEvent.ACTION_UP, cx + 60, cy + offset());
        // The tap must clear the pixel that the zoomed mapping gives and leave the unzoomed one
        // opaque. For example, with fit 4, pixel 50 + 7.5 (57) is cleared and pixel 50 + 15 (65)
        // stays.
        assertEquals(0, alpha((int) (50 + 30 / fit()), 50));
        assertEquals(255, alpha((int) (50 + 60 / fit()), 50));
    }

    @Test
    public void undoAndRedoStrokesFromMemoryAndFromFiles() throws Exception {
        // Undo starts disabled because there is no history yet.
        assertFalse(a.MainUndoBtn.isEnabled());
        stroke(20, 20);
        settle();
        stroke(70, 70);
        settle();
        assertTrue(a.MainUndoBtn.isEnabled());
        assertFalse(a.MainRedoBtn.isEnabled());
        // The cache counts bitmap bytes: room for two 100x100 states keeps the two strokes.
        a.stateCache.resize(2 * 100 * 100 * 4);
        // Both stroke states fit in the resized cache.
        assertEquals(2, a.stateCache.snapshot().size());

        click(R.id.eraserUndoButton);
        // Undo removes only the second stroke, so the first stroke's cleared pixel stays cleared.
        assertEquals(Color.BLUE, EraserActivity.editedBitmap.getPixel(70, 70));
        assertEquals(0, alpha(20, 20));
        assertTrue(a.MainRedoBtn.isEnabled());
        click(R.id.eraserRedoButton);
        assertEquals(0, alpha(70, 70));
        // Redo is disabled again once the latest state is back.
        assertFalse(a.MainRedoBtn.isEnabled());

        // With the memory cache emptied, the states come back from their files.
        a.stateCache.evictAll();
        // Undo now has to load the state from its file, so the test settles before it checks the
        // pixels.
        click(R.id.eraserUndoButton);
        settle();
        assertEquals(Color.BLUE, EraserActivity.editedBitmap.getPixel(70, 70));
        assertTrue(a.MainRedoBtn.isEnabled());
        click(R.id.eraserRedoButton);
        settle();
        assertEquals(0, alpha(70, 70));
        assertFalse(a.MainRedoBtn.isEnabled());
    }

    @Test
    public void recreatedEditorKeepsTheStrokeAndItsUndo() throws Exception {
        stroke(20, 20);
        settle();
        // recreate destroys the activity and builds a new one. The stroke and its undo history
        // must survive this.
        a = controller.recreate().get();
        settle();
        assertFalse(a.isFinishing());
        assertEquals(0, alpha(20, 20));
        click(R.id.eraserUndoButton);
        // Undo goes back to the red of the source image.
        assertEquals(Color.RED, EraserActivity.editedBitmap.getPixel(20, 20));
    }

    @Test
    public void resetRestoresTheCroppedImageInManualMode() throws Exception {
        stroke(20, 20, 80, 80);
        settle();
        click(R.id.eraserAutoButton);
        // The extractor button resets the image to the crop and also switches the mode back to
        // manual.
        click(R.id.eraserExtractorButton);
        assertTrue(EraserActivity.editedBitmap.sameAs(crop));
        assertTrue(a.MainMenualBtn.isSelected());
        assertFalse(a.MainAutoBtn.isSelected());
    }

    @Test
    public void checkerboardButtonAndSliders() {
        View frame = a.findViewById(R.id.eraserFrameLayout);
        // Backgrounds are compared by ConstantState, which is shared by drawables made from the
        // same resource.
        Drawable.ConstantState bright = frame.getBackground().getConstantState();
        click(R.id.eraserBackgroundColorButton);
        assertNotEquals(bright, frame.getBackground().getConstantState());
        click(R.id.eraserBackgroundColorButton);
        assertEquals(bright, frame.getBackground().getConstantState());

        // Brush 40 dip is a radius of 20 / fit() image pixels; the first brush of 15 would miss.
        EraserActivity.BrushSize.setProgress(40);
        stroke(25, 25);
        // At brush 40 the radius is 20 / fit image pixels, so a pixel 15 / fit from the tap is
        // cleared.
        assertEquals(0, alpha((int) (25 + 15 / fit()), 25));
        // The offset slider at 0 puts the cursor 1 dip above the finger; fingerFor follows it.
        EraserActivity.CursorOffset.setProgress(0);
        EraserActivity.BrushSize.setProgress(10);
        stroke(75, 80);
        // Brush 10 gives a radius of 5 / fit image pixels. So (75,75), 5 image pixels above the
        // tap, stays opaque.
        assertEquals(0, alpha(75, 80));
        assertEquals(255, alpha(75, 75));
    }

    @Test
    public void backKeyAsksThenStopEditingGoesHome() {
        // Back does not leave at once; it shows the confirmation dialog, and its negative button
        // here stops editing and opens MainActivity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop Editing ?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void doneHandsTheErasedImageToThirdActivity() {
        stroke(30, 30);
        click(R.id.eraserDoneButton);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ThirdActivity.class.getName(), next.getComponent().getClassName());
        // bmp2 is the same object as editedBitmap and not a copy.
        assertSame(EraserActivity.editedBitmap, EraserActivity.bmp2);
        assertEquals(0, Color.alpha(EraserActivity.bmp2.getPixel(30, 30)));
        assertEquals(Color.RED, EraserActivity.bmp2.getPixel(10, 10));
    }
}
