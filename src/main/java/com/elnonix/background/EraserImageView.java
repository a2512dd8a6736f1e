package com.elnonix.background;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
public class EraserImageView extends View {
    public EraserImageView(Context c, AttributeSet a) { super(c, a); }
    public void setBitmap(Bitmap b) {}
    public void setOriginalBitmap(Bitmap b) {}
    public void setMarkerBitmap(Bitmap b) {}
    public void setMode(int m) {}
    public void setThresholdEnabled(boolean e) {}
    public void setCursorOffsetDip(double d) {}
    public void setCursorRadiusDip(double d) {}
    public void setCursorPosition(double x, double y) {}
    public double getCursorPointXOnImage() { return 0; }
    public double getCursourPointYOnImage() { return 0; }
    public double getCursorRadiusOnImage() { return 0; }
    public boolean handleZoomTouch(MotionEvent e) { return false; }
}
