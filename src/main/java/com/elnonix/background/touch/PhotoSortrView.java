package com.elnonix.background.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Draws the text images laid over the picture. One finger drags the image it touches, two fingers
 * scale it (pinch) and move it with their midpoint. A new image is centred in the view, scaled
 * down to fit.
 */
public class PhotoSortrView extends View {

    /** One text image: its drawable, its centre in view pixels and its scale. */
    private static class TextImage {
        Drawable drawable;
        float centerX;
        float centerY;
        float scale;    // 0 until placed in a view that has a size

        float halfWidth() {
            return drawable.getIntrinsicWidth() * scale / 2;
        }

        float halfHeight() {
            return drawable.getIntrinsicHeight() * scale / 2;
        }

        boolean contains(float x, float y) {
            return Math.abs(x - centerX) <= halfWidth() && Math.abs(y - centerY) <= halfHeight();
        }
    }

    // A new image takes at most this part of the view's width and height.
    private static final float FIT = 0.8f;
    // A pinch never shrinks an image below this many pixels wide.
    private static final float MIN_WIDTH = 20;

    private ArrayList<TextImage> images = new ArrayList<TextImage>();
    // The frame the text lives in (relBorder); only kept, nothing is drawn into it.
    private RelativeLayout relBorder;

    private TextImage touched;
    private float lastX;
    private float lastY;
    private float lastDistance;

    public PhotoSortrView(Context context, AttributeSet attrs, RelativeLayout relBorder) {
        super(context, attrs);
        this.relBorder = relBorder;
    }

    /**
     * Adds a text image on top of the others, centred and scaled down to fit the view.
     */
    public void loadText(Context context, Drawable drawable) {
        TextImage image = new TextImage();
        image.drawable = drawable;
        images.add(image);
        if (getWidth() > 0 && getHeight() > 0) {
            place(image, getWidth(), getHeight());
        }
        invalidate();
    }

    /**
     * Removes every text image.
     */
    public void removeImages() {
        images.clear();
        touched = null;
        invalidate();
    }

    private void place(TextImage image, int width, int height) {
        int w = Math.max(1, image.drawable.getIntrinsicWidth());
        int h = Math.max(1, image.drawable.getIntrinsicHeight());
        image.scale = Math.min(1f, Math.min(FIT * width / w, FIT * height / h));
        image.centerX = width / 2f;
        image.centerY = height / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Images loaded before the view had a size are placed now.
        for (TextImage image : images) {
            if (image.scale == 0) {
                place(image, w, h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (TextImage image : images) {
            if (image.scale == 0) {
                continue;
            }
            image.drawable.setBounds(Math.round(image.centerX - image.halfWidth()),
                    Math.round(image.centerY - image.halfHeight()),
                    Math.round(image.centerX + image.halfWidth()),
                    Math.round(image.centerY + image.halfHeight()));
            image.drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            touched = null;
            // The topmost image under the finger, the last one drawn.
            for (int i = images.size() - 1; i >= 0 && touched == null; i--) {
                TextImage image = images.get(i);
                if (image.scale > 0 && image.contains(event.getX(), event.getY())) {
                    touched = image;
                }
            }
            if (touched == null) {
                return false;
            }
            remember(event, -1);
            return true;
        case MotionEvent.ACTION_POINTER_DOWN:
            remember(event, -1);
            return true;
        case MotionEvent.ACTION_POINTER_UP:
            // Go on with the fingers that stay down.
            remember(event, event.getActionIndex());
            return true;
        case MotionEvent.ACTION_MOVE:
            if (touched == null) {
                return false;
            }
            float oldDistance = lastDistance;
            float oldX = lastX;
            float oldY = lastY;
            remember(event, -1);
            if (oldDistance > 0 && lastDistance > 0) {
                float minScale = MIN_WIDTH / Math.max(1, touched.drawable.getIntrinsicWidth());
                touched.scale = Math.max(minScale, touched.scale * lastDistance / oldDistance);
            }
            touched.centerX += lastX - oldX;
            touched.centerY += lastY - oldY;
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touched = null;
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps the midpoint of the first two pointers (or the one pointer) and their distance (0 for
     * one pointer), leaving out the pointer at index skip.
     */
    private void remember(MotionEvent event, int skip) {
        int first = -1;
        int second = -1;
        for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
            if (i == skip) {
                continue;
            }
            if (first < 0) {
                first = i;
            } else {
                second = i;
            }
        }
        if (first < 0) {
            return;
        }
        if (second < 0) {
            lastX = event.getX(first);
            lastY = event.getY(first);
            lastDistance = 0;
        } else {
            lastX = (event.getX(first) + event.getX(second)) / 2;
            lastY = (event.getY(first) + event.getY(second)) / 2;
            float dx = event.getX(first) - event.getX(second);
            float dy = event.getY(first) - event.getY(second);
            lastDistance = (float) Math.sqrt(dx * dx + dy * dy);
        }
    }
}
