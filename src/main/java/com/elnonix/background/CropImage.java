/*
 * The crop screen's flow starts with onCreate, which decodes the file named by the intent and
 * hands the bitmap and the aspect extras to CropView. CropView keeps the crop rectangle in bitmap
 * pixels and rebuilds the bitmap-to-view transform at every draw and touch, so the rectangle does
 * not depend on the view's size. saveCrop reads CropView's bitmap and crop fields directly, cuts
 * that region out and writes it over the same file. The button listeners are attached only after
 * setImage, so saveCrop never runs before CropView has a bitmap.
 */
package com.elnonix.background;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * Crop screen. Shows the image of the "image-path" extra with a crop rectangle the user moves and
 * resizes (held to aspectX:aspectY unless one of them is 0). Save crops the image to the rectangle,
 * keeps the crop in croppedImage, writes it back to image-path as JPEG and returns RESULT_OK with
 * image-path; Cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity implements View.OnClickListener {

    /**
     * Static, so it outlives this activity; it is assigned only after the JPEG has been written.
     */
    public static Bitmap croppedImage;

    public static final String TAG = "CropImage";

    CropView cropView;
    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.crop_image);

        // A missing extra or an undecodable file ends the screen with RESULT_CANCELED before the
        // view is looked up, so cropView stays null and the buttons get no listeners.
        imagePath = getIntent().getStringExtra("image-path");
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = (CropView) findViewById(R.id.cropView);
        // Missing aspect extras default to 0, which CropView treats as a free aspect.
        cropView.setImage(bitmap, getIntent().getIntExtra("aspectX", 0), getIntent().getIntExtra("aspectY", 0));

        findViewById(R.id.cropSaveButton).setOnClickListener(this);
        findViewById(R.id.cropCancelButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cropSaveButton:
                saveCrop();
                break;
            case R.id.cropCancelButton:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    private void saveCrop() {
        Bitmap bitmap = cropView.bitmap;
        RectF r = cropView.crop;
        // Rounding can push the far edge past the bitmap, so width and height are capped by what
        // is left. For example, left 10.6 rounds to 11 and width 89.7 rounds to 90, but a
        // 100-pixel-wide bitmap leaves only 89. The floor of 1 keeps createBitmap from getting a
        // zero size.
        int x = Math.round(r.left);
        int y = Math.round(r.top);
        int w = Math.max(1, Math.min(Math.round(r.width()), bitmap.getWidth() - x));
        int h = Math.max(1, Math.min(Math.round(r.height()), bitmap.getHeight() - y));
        Bitmap crop = Bitmap.createBitmap(bitmap, x, y, w, h);
        try {
            // On a write failure the screen stays open with no result set, and croppedImage keeps
            // its old value.
            FileOutputStream out = new FileOutputStream(imagePath);
            crop.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "Error while writing the crop", e);
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            return;
        }
        croppedImage = crop;
        Intent data = new Intent();
        data.putExtra("image-path", imagePath);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Draws the bitmap fitted and centred in the view, dims it outside the crop rectangle, and lets
     * a touch move the rectangle (inside it) or resize it (near its edges). The rectangle is kept
     * in bitmap pixels and inside the bitmap.
     */
    public static class CropView extends View {
        /**
         * Edge flags are bits, so a corner grab is two of them, such as LEFT | TOP; MOVE is used
         * alone.
         */
        private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

        Bitmap bitmap;
        final RectF crop = new RectF();
        private int aspectX, aspectY;
        /**
         * scale and offsets come from fit() and are recomputed before each use because the view's
         * size can change.
         */
        private float scale = 1, offsetX, offsetY;
        private final float slop;
        private int grab;
        private float lastX, lastY;
        private final Matrix matrix = new Matrix();
        private final Paint shade = new Paint();
        private final Paint frame = new Paint();

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            slop = 24 * getResources().getDisplayMetrics().density;
            shade.setColor(0x99000000);
            frame.setColor(Color.WHITE);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        /** Starts with a centred rectangle of 80% of the image (the largest of the ratio within it). */
        void setImage(Bitmap b, int ax, int ay) {
            bitmap = b;
            aspectX = ax;
            aspectY = ay;
            // For a 1000x500 image at 1:1, w=800 and h=400. Since 800/400 is more than 1, w
            // becomes 400, giving the rectangle (300,50,700,450).
            float w = b.getWidth() * 0.8f, h = b.getHeight() * 0.8f;
            if (aspectX > 0 && aspectY > 0) {
                float ratio = (float) aspectX / aspectY;
                if (w / h > ratio) w = h * ratio; else h = w / ratio;
            }
            crop.set((b.getWidth() - w) / 2, (b.getHeight() - h) / 2, (b.getWidth() + w) / 2, (b.getHeight() + h) / 2);
            invalidate();
        }

        /** The fit transform: bitmap pixels to view pixels. */
        private void fit() {
            // With a 1080x1920 view and a 1000x500 bitmap, scale = min(1.08, 3.84) = 1.08 and
            // offsetY = (1920-540)/2 = 690.
            scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
            offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
            matrix.setScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) return;
            fit();
            canvas.drawBitmap(bitmap, matrix, null);
            RectF v = new RectF();
            matrix.mapRect(v, crop);
            float r = offsetX + bitmap.getWidth() * scale, b = offsetY + bitmap.getHeight() * scale;
            // Four strips cover the top, bottom, left and right of the rectangle without
            // overlapping, and all stay inside the drawn bitmap.
            canvas.drawRect(offsetX, offsetY, r, v.top, shade);
            canvas.drawRect(offsetX, v.bottom, r, b, shade);
            canvas.drawRect(offsetX, v.top, v.left, v.bottom, shade);
            canvas.drawRect(v.right, v.top, r, v.bottom, shade);
            canvas.drawRect(v, frame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) return false;
            fit();
            float x = event.getX(), y = event.getY();
            // The action is not masked, so a second finger's down event falls to default and
            // clears grab; later moves then change nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    RectF v = new RectF();
                    matrix.mapRect(v, crop);
                    grab = 0;
                    boolean alongX = x > v.left - slop && x < v.right + slop;
                    boolean alongY = y > v.top - slop && y < v.bottom + slop;
                    // Left is tested before right, and top before bottom, so a rectangle narrower
                    // than two slops is grabbed by its left or top edge. A corner sets one
                    // horizontal and one vertical flag.
                    if (alongY && Math.abs(x - v.left) < slop) grab |= LEFT;
                    else if (alongY && Math.abs(x - v.right) < slop) grab |= RIGHT;
                    if (alongX && Math.abs(y - v.top) < slop) grab |= TOP;
                    else if (alongX && Math.abs(y - v.bottom) < slop) grab |= BOTTOM;
                    if (grab == 0 && v.contains(x, y)) grab = MOVE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Screen deltas are divided by scale to get bitmap pixels. lastX and lastY are
                    // stored after every event, including the down, so the first move is measured
                    // from the down point.
                    if (grab == MOVE) move((x - lastX) / scale, (y - lastY) / scale);
                    else if (grab != 0) resize((x - lastX) / scale, (y - lastY) / scale);
                    invalidate();
                    break;
                default:
                    grab = 0;
                    break;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        private void move(float dx, float dy) {
            // Each delta is clamped to the room left in that direction. With left = 5, a dx of -20
            // becomes -5, so the rectangle stops at the image border.
            crop.offset(clamp(dx, -crop.left, bitmap.getWidth() - crop.right),
                    clamp(dy, -crop.top, bitmap.getHeight() - crop.bottom));
        }

        private void resize(float dx, float dy) {
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            // Smallest side: twice the grab distance on screen, so opposite edges stay apart.
            float min = Math.min(2 * slop / scale, Math.min(bw, bh));
            RectF r = new RectF(crop);
            // Each held edge is clamped between the image border and a point min away from the
            // opposite edge.
            if ((grab & LEFT) != 0) r.left = clamp(r.left + dx, 0, r.right - min);
            if ((grab & RIGHT) != 0) r.right = clamp(r.right + dx, r.left + min, bw);
            if ((grab & TOP) != 0) r.top = clamp(r.top + dy, 0, r.bottom - min);
            if ((grab & BOTTOM) != 0) r.bottom = clamp(r.bottom + dy, r.top + min, bh);
            if (aspectX > 0 && aspectY > 0) {
                // A side edge leads the width, otherwise the height leads; the other side follows
                // from the edges not held, shrinking both when it would leave the image.
                float ratio = (float) aspectX / aspectY;
                float w = r.width(), h = r.height();
                // Example at 2:1 with RIGHT held, r = (100,100,400,200) and bh = 200: w=300 gives
                // h=150, but maxH = 200-100 = 100. So fit = 100/150, giving w=200 and h=100, which
                // makes right=300 and bottom=200.
                if ((grab & (LEFT | RIGHT)) != 0) h = w / ratio; else w = h * ratio;
                float maxW = (grab & LEFT) != 0 ? r.right : bw - r.left;
                float maxH = (grab & TOP) != 0 ? r.bottom : bh - r.top;
                float fit = Math.min(1, Math.min(maxW / w, maxH / h));
                w *= fit;
                h *= fit;
                if ((grab & LEFT) != 0) r.left = r.right - w; else r.right = r.left + w;
                if ((grab & TOP) != 0) r.top = r.bottom - h; else r.bottom = r.top + h;
            }
            crop.set(r);
        }

        private static float clamp(float v, float lo, float hi) {
            // When lo exceeds hi the result is lo.
            return Math.max(lo, Math.min(hi, v));
        }
    }
}
