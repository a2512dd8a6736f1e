package com.elnonix.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The erased cut-out on the background screen: drawn with the chosen contrast and brightness, moved
 * with one finger and scaled with two. It starts fitted and centred in the view.
 */
public class SandboxView extends View {

    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean fitted = false;
    private int contrastProgress = 0, brightProgress = 0;

    private float lastX, lastY, lastDist;
    private boolean resync = false;

    public SandboxView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    /** Contrast offset, -255 (flat grey) .. 0 (unchanged) .. 255 (strongest). */
    public void setContrastProgress(int progress) {
        contrastProgress = progress;
        updateFilter();
    }

    /** Brightness offset, -255 .. 255, added to red, green and blue. */
    public void setBrightProgress(int progress) {
        brightProgress = progress;
        updateFilter();
    }

    private void updateFilter() {
        // Contrast scales each channel around 128 by the usual factor 259(c+255)/(255(259-c)).
        float c = contrastProgress;
        float scale = (259f * (c + 255f)) / (255f * (259f - c));
        float offset = 128f * (1f - scale) + brightProgress;
        ColorMatrix cm = new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0 });
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!fitted && bitmap != null && w > 0 && h > 0) {
            float s = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            matrix.setScale(s, s);
            matrix.postTranslate((w - bitmap.getWidth() * s) / 2f, (h - bitmap.getHeight() * s) / 2f);
            fitted = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                track(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted finger is still in this event: take up the rest at the next move.
                resync = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = lastX, y = lastY, dist = lastDist;
                track(event);
                if (!resync) {
                    matrix.postTranslate(lastX - x, lastY - y);
                    if (dist > 0 && lastDist > 0) {
                        matrix.postScale(lastDist / dist, lastDist / dist, lastX, lastY);
                    }
                    invalidate();
                }
                resync = false;
                break;
        }
        return true;
    }

    // Keeps the centre of the first two fingers and their distance (0 with one finger).
    private void track(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float dx = event.getX(1) - event.getX(0), dy = event.getY(1) - event.getY(0);
            lastX = (event.getX(0) + event.getX(1)) / 2f;
            lastY = (event.getY(0) + event.getY(1)) / 2f;
            lastDist = (float) Math.sqrt(dx * dx + dy * dy);
        } else {
            lastX = event.getX();
            lastY = event.getY();
            lastDist = 0;
        }
    }
}
