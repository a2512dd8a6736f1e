package com.elnonix.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The eraser screen's image: draws the edited bitmap fitted and centred in the view under a pinch
 * zoom, with the brush cursor a set offset above the finger, and maps that cursor into bitmap
 * pixels so that EraserActivity's strokes land under it.
 */
public class EraserImageView extends View {

    Bitmap bitmap;
    Bitmap originalBitmap;
    Bitmap markerBitmap;

    int mode = 2;
    boolean thresholdEnabled = false;

    // Cursor offset and radius in view pixels; the cursor stays hidden until first placed.
    float cursorOffset = 0;
    float cursorRadius = 0;
    float cursorX;
    float cursorY;
    boolean cursorPlaced = false;

    // Zoom and pan, applied in view coordinates after the fit.
    Matrix zoomMatrix = new Matrix();
    Matrix pinchStartMatrix = new Matrix();
    boolean pinching = false;
    float pinchStartDistance;
    float pinchStartX;
    float pinchStartY;

    Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EraserImageView(Context c, AttributeSet a) {
        super(c, a);
        cursorPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBitmap(Bitmap b) {
        bitmap = b;
    }

    public void setOriginalBitmap(Bitmap b) {
        originalBitmap = b;
    }

    public void setMarkerBitmap(Bitmap b) {
        markerBitmap = b;
    }

    public void setMode(int m) {
        mode = m;
    }

    public void setThresholdEnabled(boolean e) {
        thresholdEnabled = e;
    }

    public void setCursorOffsetDip(double d) {
        cursorOffset = (float) (d * getResources().getDisplayMetrics().density);
    }

    public void setCursorRadiusDip(double d) {
        cursorRadius = (float) (d * getResources().getDisplayMetrics().density);
    }

    /**
     * Places the cursor at the finger (x, y), raised by the cursor offset so it is not hidden
     * under the finger.
     */
    public void setCursorPosition(double x, double y) {
        cursorX = (float) x;
        cursorY = (float) (y - cursorOffset);
        cursorPlaced = true;
    }

    public double getCursorPointXOnImage() {
        return cursorOnImage()[0];
    }

    public double getCursourPointYOnImage() {
        return cursorOnImage()[1];
    }

    public double getCursorRadiusOnImage() {
        float scale = imageMatrix().mapRadius(1f);
        return scale > 0 ? cursorRadius / scale : cursorRadius;
    }

    /**
     * Two fingers pinch to scale about their midpoint and move together to pan.
     */
    public boolean handleZoomTouch(MotionEvent e) {
        boolean used = true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() == 2 && spacing(e) > 10f) {
                    pinchStartMatrix.set(zoomMatrix);
                    pinchStartDistance = spacing(e);
                    pinchStartX = (e.getX(0) + e.getX(1)) / 2f;
                    pinchStartY = (e.getY(0) + e.getY(1)) / 2f;
                    pinching = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                used = pinching && e.getPointerCount() >= 2;
                if (used) {
                    float scale = spacing(e) / pinchStartDistance;
                    zoomMatrix.set(pinchStartMatrix);
                    zoomMatrix.postScale(scale, scale, pinchStartX, pinchStartY);
                    zoomMatrix.postTranslate((e.getX(0) + e.getX(1)) / 2f - pinchStartX,
                            (e.getY(0) + e.getY(1)) / 2f - pinchStartY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                break;
        }
        return used;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;

        canvas.save();
        canvas.concat(imageMatrix());
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.restore();

        if (!cursorPlaced || mode == 4) return;
        // Each mark is drawn dark and then light, so it shows on any image and either checkerboard.
        float density = getResources().getDisplayMetrics().density;
        for (int pass = 0; pass < 2; pass++) {
            cursorPaint.setColor(pass == 0 ? Color.BLACK : Color.WHITE);
            cursorPaint.setStrokeWidth((pass == 0 ? 3f : 1.5f) * density);
            if (mode == 1) {
                // Auto erase samples one pixel, so the cursor is a crosshair on it.
                float arm = 12f * density;
                canvas.drawLine(cursorX - arm, cursorY, cursorX + arm, cursorY, cursorPaint);
                canvas.drawLine(cursorX, cursorY - arm, cursorX, cursorY + arm, cursorPaint);
            } else {
                canvas.drawCircle(cursorX, cursorY, cursorRadius, cursorPaint);
            }
            if (thresholdEnabled) {
                canvas.drawCircle(cursorX, cursorY, 2f * density, cursorPaint);
            }
        }
    }

    /**
     * Bitmap to view transform: fit and centre the bitmap, then the zoom.
     */
    private Matrix imageMatrix() {
        Matrix m = new Matrix();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / bitmap.getWidth(),
                    (float) getHeight() / bitmap.getHeight());
            m.setScale(scale, scale);
            m.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                    (getHeight() - bitmap.getHeight() * scale) / 2f);
        }
        m.postConcat(zoomMatrix);
        return m;
    }

    private float[] cursorOnImage() {
        float[] pt = {cursorX, cursorY};
        Matrix inverse = new Matrix();
        if (imageMatrix().invert(inverse)) inverse.mapPoints(pt);
        return pt;
    }

    private static float spacing(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }
}
