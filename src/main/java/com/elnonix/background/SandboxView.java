package com.elnonix.background;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
public class SandboxView extends View {
    public SandboxView(Context c, Bitmap b) { super(c); }
    public void setContrastProgress(int p) {}
    public void setBrightProgress(int p) {}
}
