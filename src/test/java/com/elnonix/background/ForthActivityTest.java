/*
 * Robolectric tests for ForthActivity, started from a plain 200x200 composite of rgb(40,50,60)
 * placed in Constant.imageBitmap. The text is found by pixels, not by state: draw renders a view
 * into a bitmap, and ink returns the bounding box and count of pixels near a colour.
 * openTextDialog clicks addText and fills the latest dialog's text and font spinner, and touch
 * builds events with one or more pointers. The tests cover adding, moving, scaling and removing
 * text, picking a colour, saving a JPEG and sharing it.
 */
package com.elnonix.background;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The text screen as ThirdActivity's done opens it: add text through the dialog (font,
 * colour picker), move and scale it, remove it, save the composite and share the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class ForthActivityTest {

    private ForthActivity activity;

    @Before
    public void startWithComposite() {
        Bitmap composite = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A dark colour far from both white and black, so the ink checks never match the
        // background. The save test checks its red channel of 40.
        composite.eraseColor(Color.rgb(40, 50, 60));
        Constant.imageBitmap = composite;
        activity = Robolectric.buildActivity(ForthActivity.class).setup().get();
        idle();
    }

    @Test
    public void addTextNeedsTextRemoveClearsItAndColourIsPicked() {
        Dialog dialog = openTextDialog("", 0);
        dialog.findViewById(R.id.button1).performClick();
        idle();
        // Empty text shows this toast and keeps the dialog open.
        assertEquals("ERROR : Enter Text !", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // No white pixels before any text is added. White is the text colour when none has been
        // picked.
        assertEquals(0, ink(draw(activity.ps_view), Color.WHITE)[4]);

        ((EditText) dialog.findViewById(R.id.editText1)).setText("Hello");
        dialog.findViewById(R.id.button1).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // More than 100 white pixels means the text was drawn.
        assertTrue(ink(draw(activity.ps_view), Color.WHITE)[4] > 100);

        activity.findViewById(R.id.removeText).performClick();
        idle();
        assertEquals(0, ink(draw(activity.ps_view), Color.WHITE)[4]);

        dialog = openTextDialog("Hi", 0);
        // This button opens the colour picker as an AlertDialog whose view is a ColorPicker.
        dialog.findViewById(R.id.button3).performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ColorPicker picker = (ColorPicker) shadowOf(alert).getView();
        float x = picker.getWidth() * 0.3f;
        float y = picker.getHeight() * 0.42f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The colour drawn at the touched point. After OK, txtColor must equal it.
        int touched = draw(picker).getPixel((int) x, (int) y);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(touched, activity.txtColor);
        assertNotEquals(Color.BLACK, touched);
        assertNotEquals(Color.WHITE, touched);
        dialog.findViewById(R.id.button1).performClick();
        idle();
        // The new text is drawn in the picked colour, and no white text is left from before.
        assertTrue(ink(draw(activity.ps_view), touched)[4] > 100);
        assertEquals(0, ink(draw(activity.ps_view), Color.WHITE)[4]);
    }

    @Test
    public void dragMovesTextAndPinchScalesIt() {
        addText("Hello", 3);
        View view = activity.ps_view;
        int[] before = ink(draw(view), Color.WHITE);
        // The centre of the text's white pixels, used as the grab point.
        float cx = (before[0] + before[2]) / 2f;
        float cy = (before[1] + before[3]) / 2f;
        // The drag totals (-20, +30), so the box must move by the same amount within 2 px and keep
        // its width.
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(view, MotionEvent.ACTION_MOVE, cx - 10, cy + 15);
        touch(view, MotionEvent.ACTION_MOVE, cx - 20, cy + 30);
        touch(view, MotionEvent.ACTION_UP, cx - 20, cy + 30);
        int[] moved = ink(draw(view), Color.WHITE);
        assertEquals(before[0] - 20, moved[0], 2);
        assertEquals(before[1] + 30, moved[1], 2);
        assertEquals(before[2] - before[0], moved[2] - moved[0], 2);

        // Two fingers 80 px apart on the text pinch to 40 px: half as wide, same centre.
        cx -= 20;
        cy += 30;
        touch(view, MotionEvent.ACTION_DOWN, cx - 40, cy);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                cx - 40, cy, cx + 40, cy);
        // The fingers are still down when the view is drawn, so the scale applied during the move
        // is checked.
        touch(view, MotionEvent.ACTION_MOVE, cx - 20, cy, cx + 20, cy);
        int[] scaled = ink(draw(view), Color.WHITE);
        // The width halves within 3 px, and the horizontal centre stays put.
        assertEquals((moved[2] - moved[0]) / 2f, scaled[2] - scaled[0], 3);
        assertEquals((moved[0] + moved[2]) / 2f, (scaled[0] + scaled[2]) / 2f, 3);
    }

    @Test
    public void saveWritesJpegWithTextAndShareSendsIt() throws Exception {
        // Storage permissions are granted before Save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE,
                READ_EXTERNAL_STORAGE);
        addText("Hello", 0);
        activity.findViewById(R.id.save).performClick();
        idle();
        // The folder name is the one ForthActivity writes to, spelled as it stands.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Photo Backgroud Eraser")
                .listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpeg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The saved width matches the relImg layout and not the 200 px composite, so the image is
        // taken from the view.
        assertEquals(activity.findViewById(R.id.relImg).getWidth(), image.getWidth());
        assertTrue(ink(image, Color.WHITE)[4] > 100);
        // A tolerance of 4 because JPEG is lossy.
        assertEquals(40, Color.red(image.getPixel(2, 2)), 4);

        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share intent's stream must point at the file just saved.
        assertEquals(saved[0].getAbsolutePath(), stream.getPath());
        assertEquals(activity.findViewById(R.id.adViewBanner), activity.mAdView.getParent());
    }

    @Test
    public void saveThatCannotWriteSaysSo() throws Exception {
        // A plain file where the folder should be: the image cannot be written.
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // With a plain file at the folder's path, the folder cannot be created.
        assertTrue(new File(storage, "Photo Backgroud Eraser").createNewFile());
        activity.findViewById(R.id.save).performClick();
        idle();
        // The check is only that the success toast did not appear.
        assertNotEquals("Image Save Successfully.", ShadowToast.getTextOfLatestToast());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog openTextDialog(String text, int font) {
        activity.findViewById(R.id.addText).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(text);
        ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(font);
        return dialog;
    }

    private void addText(String text, int font) {
        openTextDialog(text, font).findViewById(R.id.button1).performClick();
        idle();
    }

    /** Dispatches a touch with one pointer per (x, y) pair. */
    private static void touch(View view, int action, float... xy) {
        PointerProperties[] properties = new PointerProperties[xy.length / 2];
        PointerCoords[] coords = new PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Bounds (left, top, right, bottom) and count of the opaque pixels near the given colour. */
    private static int[] ink(Bitmap bitmap, int color) {
        // No match leaves the bounds at MAX_VALUE and -1, with a count of 0.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, 0};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Only pixels with alpha over 128 count, and each channel must be within 59 of the
                // target.
                if (Color.alpha(p) > 128 && Math.abs(Color.red(p) - Color.red(color)) < 60
                        && Math.abs(Color.green(p) - Color.green(color)) < 60
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                    box[4]++;
                }
            }
        }
        return box;
    }
}
