package com.elnonix.background.touch;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
public class PhotoSortrView extends View {
    public PhotoSortrView(Context c, AttributeSet a, RelativeLayout r) { super(c, a); }
    public void loadText(Context c, Drawable d) {}
    public void removeImages1() {}
}
